/*
 * Enum singleton that builds one instance of each provider when FACTORY is first used, then
 * returns that same shared instance for its type on every call.
 */
package top.answer.assistant.search;

import java.util.HashMap;
import java.util.Map;

public enum AnswerProviderFactory {
    FACTORY;
    private Map<ProviderType, AnswerProvider> providers;

    AnswerProviderFactory() {
        providers = new HashMap<>();

        providers.put(ProviderType.SIMPLE, new QueryAnswer());
        providers.put(ProviderType.SOGOU, new SogouQueryAnswer());
        providers.put(ProviderType.ADVANCED, new AnswerFetcher());
        providers.put(ProviderType.BINGI, new BingAnswerProvider());
    }

    /**
     * Returns null only for a type with no entry, and the constructor puts all four types.
     */
    public final AnswerProvider getProvider(ProviderType type) {
        return providers.get(type);
    }

    public enum ProviderType {
        SIMPLE("默认"),
        SOGOU("知识"),
        ADVANCED("合并"),
        BINGI("BING");

        public String label;

        ProviderType(String label) {
            this.label = label;
        }
    }
}
