/*
 * Alert dialog builder whose dialogs always use the app's MEBookAlertDialogStyle theme, passed to
 * the superclass constructor.
 */
package it.galvenex.MondadoriEDU.core;

import android.app.AlertDialog;
import android.content.Context;

import it.galvenex.MondadoriEDU.R;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {


    public CustomAlertDialogBuilder(Context ctx) {
            super(ctx, R.style.MEBookAlertDialogStyle);            
            
            
    }
}
