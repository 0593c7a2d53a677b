/*
 * Shows the shop and drives one purchase. onCreate asks the server for products, passing whether
 * the user has paid and whether their firstTime deadline is still ahead, then fills the adapter.
 * The first product starts as the selection and taps replace it. The buy button creates an order
 * for the selection and opens its pay page. The stored order id then makes each later onResume ask
 * whether the order is paid, finishing with RESULT_OK once it is.
 */
package top.answer.assistant.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import top.answer.assistant.R;
import top.answer.assistant.adapter.GridSpacingItemDecoration;
import top.answer.assistant.model.ProductItem;
import top.answer.assistant.net.ResponseParser;
import top.answer.assistant.response.ItemsResponse;
import top.answer.assistant.response.OrderResponse;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.DisplayUtil;
import top.answer.assistant.util.ServiceFactory;

/**
 * The shop: products in a three-column grid; buying the selected one makes an order and opens its
 * pay page, and coming back asks whether the order is paid.
 */
public class ItemListActivity extends AppCompatActivity implements ItemAdapter.ItemSelectListener {
    /** Set while an order's pay page is open; MeFragment refreshes the asset when it clears it. */
    public static boolean orderInProgress;

    private ItemAdapter adapter;
    private ProductItem selected;
    /**
     * Null until an order is created; while it is set, every onResume checks that order's status.
     */
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        User user = User.liveUser.getValue();
        // Without a user the deadline is 0, so first is false and the adapter gets 0.
        long deadline = user != null ? user.firstTime : 0;
        adapter = new ItemAdapter(this, deadline);
        adapter.listener = this;
        RecyclerView grid = findViewById(R.id.item_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        grid.addItemDecoration(new GridSpacingItemDecoration((int) DisplayUtil.dpToPx(this, 8)));
        grid.setAdapter(adapter);
        Button buy = findViewById(R.id.buy_button);
        buy.setOnClickListener(v -> order());
        boolean first = deadline > System.currentTimeMillis();
        ServiceFactory.create(ApiService.class).item(User.isPaid() ? 1 : 0, first ? 1 : 0).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // The body is read as an ItemsResponse table, and each entry is copied
                        // into a ProductItem in a new list that replaces any earlier one.
                        ItemsResponse res = ItemsResponse.getRootAsItemsResponse(ByteBuffer.wrap(response.body().bytes()));
                        adapter.items = new ArrayList<>();
                        for (int i = 0; i < res.itemsLength(); i++) {
                            adapter.items.add(new ProductItem(res.items(i)));
                        }
                        // The first row is highlighted before any tap, so it is the selection too.
                        selected = adapter.items.isEmpty() ? null : adapter.items.get(0);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An unsuccessful response, empty body or parse exception ends in the same
                // net_error toast as a failed call.
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(ItemListActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemSelected(ProductItem item) {
        // Replaces the selection that was set when the list loaded.
        selected = item;
    }

    private void order() {
        // Nothing happens until the product list has loaded or a product has been tapped.
        if (selected == null) {
            return;
        }
        ServiceFactory.create(ApiService.class).order(selected.getId(), 1, selected.getPrice(), "web").enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        OrderResponse res = OrderResponse.getRootAsOrderResponse(ByteBuffer.wrap(response.body().bytes()));
                        // Only ret 100 counts as an order made. The id is stored and
                        // orderInProgress set before the pay page opens, so coming back here
                        // triggers the status check.
                        if (res.ret() == 100) {
                            orderId = res.id();
                            orderInProgress = true;
                            WebActivity.start(ItemListActivity.this, res.payUrl());
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(ItemListActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the activity first shows, before any order exists; this check
        // skips that case.
        if (orderId == null) {
            return;
        }
        ServiceFactory.create(ApiService.class).checkOrderStatus(orderId).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null
                            && ResponseParser.parse(ByteBuffer.wrap(response.body().bytes())).code() == 100) {
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Otherwise, and also when the call fails, the order id stays stored, so each
                // later resume asks again.
                Toast.makeText(ItemListActivity.this, R.string.order_unpaid, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(ItemListActivity.this, R.string.order_unpaid, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
