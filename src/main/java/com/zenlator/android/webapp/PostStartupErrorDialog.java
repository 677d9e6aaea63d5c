/*
 * Shows a dialog for an error that happens after startup, with any error detail appended below the
 * standard text and one centred retry button. The retry button restarts the app's initialisation
 * on a new thread and dismisses the dialog immediately, so the dialog never waits for
 * initialisation to finish.
 */
package com.zenlator.android.webapp;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PostStartupErrorDialog extends Dialog implements View.OnClickListener {
  private Button retryButton;
  private WebApp app;

  public PostStartupErrorDialog(WebApp context, String errorMessage) {
    super(context);
    this.app = context;

    TextView messageView = new TextView(context);
    messageView.setText(R.string.postStartupErrorDialog);
    if (errorMessage != null) {
      messageView.setText(context.getString(R.string.postStartupErrorDialog) + "\n\n" + errorMessage);
    }    
    messageView.setGravity(Gravity.CENTER);

    retryButton = new Button(context);
    retryButton.setText(R.string.tryAgain);
    retryButton.setOnClickListener(this);
    
    LinearLayout dialogStuff = new LinearLayout(context);
    dialogStuff.setOrientation(LinearLayout.VERTICAL);
    dialogStuff.addView(messageView);
    dialogStuff.setGravity(Gravity.CENTER);

    LinearLayout dbtns = new LinearLayout(context);
    dbtns.setOrientation(LinearLayout.HORIZONTAL);
    dbtns.setGravity(Gravity.CENTER);
    dbtns.addView(retryButton);    
    dialogStuff.addView(dbtns);

    this.setContentView(dialogStuff);
  }

  /**
   * The dialog is its own click listener, so only clicks that come from the retry button act.
   */
  public final void onClick(View view) {
    if (view == retryButton) {
      
        new Thread(new Runnable() {
          public final void run() {
            app.initApp();
          }
        }).start();

      dismiss();
    }
  }
}
