/*
 * Shows a fixed error screen for an order whose book can't be uploaded, filling the message with
 * the title and order id of the OrderInfo passed in; the done button just finishes.
 */
package com.drabenor.checkout;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drabenor.checkout.service.BlurbManager;

/**
 * Tells the user that the book of the "orderInfo" extra can't be uploaded.
 */
public class UnrecoverableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unrecoverable);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.error_unrecoverable_title);

        // The extra is required: without it orderInfo is null and filling the message throws.
        BlurbManager.OrderInfo orderInfo = getIntent().getParcelableExtra("orderInfo");
        TextView body = (TextView) findViewById(R.id.unrecoverable_body);
        body.setText(getString(R.string.error_unrecoverable_body, orderInfo.title, orderInfo.orderId));

        findViewById(R.id.unrecoverable_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
