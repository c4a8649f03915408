package com.drabenor.checkout;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog to display an error to the user.
 */
public class ErrorDialog extends Dialog implements android.view.View.OnClickListener {

    private static final String LOG_TAG = "BlurbShadowApp";
    private String errorText;
    /**
     * Button label used unless setButtonText is called first.
     */
    private int buttonTextId = R.string.exit;

    /**
     * Create a dialog to present an error message to the user.
     * 
     * @param context
     * @param errorText
     */
    public ErrorDialog(Context context, String errorText) {
        super(context);
        setTitle(context.getString(R.string.error));
        this.errorText = errorText;
        // Logged when the dialog is constructed, even if it is never shown.
        Log.e(LOG_TAG, "ErrorDialog: " + errorText);
    }

    /**
     * Set the text for the exit button. Must be done before showing the dialog. Default is R.string.exit
     */
    public void setButtonText(int id) {
        // Read in onCreate, which runs on first show. A call after that does not change the
        // button.
        buttonTextId = id;
    }

    /**
     * Handler to handle clicks in this dialog
     */
    @Override
    public void onClick(View v) {
        // Any click only dismisses. Nothing else is triggered.
        dismiss();         
    }

    /**
     * Called when the dialog is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.errordialog);
        Button btn_exit = (Button) findViewById(R.id.error_button);
        btn_exit.setOnClickListener(this);
        btn_exit.setText(buttonTextId);
        TextView error = (TextView) findViewById(R.id.error_text);
        // With null text, the layout's own text stays.
        if (error != null && errorText != null) {
            error.setText(errorText);
        }
    }

}
