/*
 * Fetches the user's orders once in onCreate and shows them in a list, with a state line for the
 * empty and error cases. The adapter is given this activity's own orders list, so adding to it and
 * notifying is all the display needs.
 */
package top.answer.assistant.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import top.answer.assistant.R;
import top.answer.assistant.adapter.OrderListAdapter;
import top.answer.assistant.model.Order;
import top.answer.assistant.response.OrdersResponse;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ServiceFactory;

/**
 * The user's orders, or a line saying there are none or that they could not be fetched.
 */
public class OrderListActivity extends AppCompatActivity {
    /**
     * The same list object the adapter reads; it only grows, in the response handler.
     */
    private final List<Order> orders = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        RecyclerView list = findViewById(R.id.order_list);
        TextView state = findViewById(R.id.state);
        list.setLayoutManager(new LinearLayoutManager(this));
        OrderListAdapter adapter = new OrderListAdapter(this, orders);
        list.setAdapter(adapter);
        ServiceFactory.create(ApiService.class).orders().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        OrdersResponse res = OrdersResponse.getRootAsOrdersResponse(ByteBuffer.wrap(response.body().bytes()));
                        // Only ret 100 is a good answer; each entry becomes an Order, kept in the
                        // order the server sent.
                        if (res.ret() == 100) {
                            for (int i = 0; i < res.ordersLength(); i++) {
                                orders.add(new Order(res.orders(i)));
                            }
                            adapter.notifyDataSetChanged();
                            // The no_order text is always set but shown only when the list came
                            // back empty.
                            state.setText(R.string.no_order);
                            state.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A bad status, empty body, ret other than 100 or parse exception all fall to
                // onFailure with a null throwable, which shows net_error.
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                state.setText(R.string.net_error);
                state.setVisibility(View.VISIBLE);
            }
        });
    }
}
