/*
 * Lets the user type a passkey and store it through the PasskeysManager singleton, replacing the
 * passkey passed in the launching intent when there is one. onCreate wires the save and cancel
 * buttons, then initUI themes the screen from the ApplicationConfiguration and fills the field
 * with the passed passkey's key. Saving trims the text and rejects empty input with a toast.
 * Otherwise it removes the old passkey, saves a new one, calls getApplicationConfiguration(true)
 * and finishes.
 */
package com.talreria.core;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

public class EditPasskeyActivity
  extends BaseAppActivity
  implements View.OnClickListener
{
  /**
   * Intent extra key for the passkey being edited; the click handler and initUI read it through
   * the literal "passkey", so the two must stay equal to this constant.
   */
  public static final String PASSKEY_PARAM = "passkey";
  private Button backBtn;
  private Button cancelBtn;
  private EditText keyET;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.edit_passkey_view);
    this.backBtn = ((Button)findViewById(R.id.back));
    this.cancelBtn = ((Button)findViewById(R.id.cancel));
    this.keyET = ((EditText)findViewById(R.id.KeyText));
    // The hint fills the enterPasskey format with the label from the activity helper, while initUI
    // later takes the label from the configuration instead.
    this.keyET.setHint(String.format(getString(R.string.enterPasskey), new Object[] { getBaseAppActivityHelper().getPasskeyLabel() }));
    this.backBtn.setOnClickListener(new View.OnClickListener()
    {
      @SuppressLint({"StringFormatMatches", "StringFormatInvalid"})
      public void onClick(View view)
      {
        // Trimming makes whitespace-only input count as empty: "   " becomes "" with length 0 and
        // takes the error branch below.
        String key = EditPasskeyActivity.this.keyET.getText().toString().trim();
        if (key.length() > 0)
        {
          PasskeysManager passkeysManager = PasskeysManager.getInstance();
          // Removing the old passkey before saving makes an edit replace the entry instead of
          // adding a second one; with no extra the value is null and the key is only added.
          Passkey oldPasskey = (Passkey)EditPasskeyActivity.this.getIntent().getSerializableExtra("passkey");
          if (oldPasskey != null)
            passkeysManager.removePasskey(oldPasskey);
          Passkey newPasskey = new Passkey();
          newPasskey.setKey(key);
          passkeysManager.savePasskey(newPasskey);
          // Called after the save and before finish; the returned configuration is not used here.
          EditPasskeyActivity.this.getApplicationConfiguration(true);
          // 1 is the value of Toast.LENGTH_LONG; the message gets the label and the saved key.
          Toast.makeText(EditPasskeyActivity.this, String.format(EditPasskeyActivity.this.getString(R.string.passkeySaved), new Object[] { EditPasskeyActivity.this.getBaseAppActivityHelper().getPasskeyLabel(), newPasskey.getKey() }), 1).show();
          EditPasskeyActivity.this.finish();
        }
        else
        {
          // The whole formatted message is lowercased, label included.
          Toast.makeText(EditPasskeyActivity.this, String.format(EditPasskeyActivity.this.getString(R.string.passkeyEmpty), new Object[] { EditPasskeyActivity.this.getBaseAppActivityHelper().getPasskeyLabel() }).toLowerCase(), 1).show();
        }
      }
    });
    this.cancelBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        EditPasskeyActivity.this.finish();
      }
    });
    // Without a configuration initUI is skipped, so the screen keeps its layout defaults and the
    // field is not filled from the intent.
    ApplicationConfiguration configuration = getApplicationConfiguration();
    if (configuration != null)
      initUI(configuration);
  }

  public void initUI(ApplicationConfiguration configuration)
  {
    RelativeLayout headerContainer = (RelativeLayout)findViewById(R.id.headerContainer);
    RelativeLayout actionsContainer = (RelativeLayout)findViewById(R.id.actionsContainer);
    ScrollView container = (ScrollView)findViewById(R.id.container);
    TextView enterPasskeyText = (TextView)findViewById(R.id.enterPasskeyText);
    TextView toolsTitle = (TextView)findViewById(R.id.toolsTitle);
    this.backBtn.setBackground(getNavigationButtonsDrawable(configuration));
    this.cancelBtn.setBackground(getNavigationButtonsDrawable(configuration));
    headerContainer.setBackground(getNavigationBarDrawable(configuration));
    actionsContainer.setBackground(getBottomNavigationBarDrawable(configuration));
    container.setBackgroundColor(Utils.getColorValue(configuration.getBackgroundColor()));
    this.keyET.setTextColor(Utils.getColorValue(configuration.getTableTextPrimaryColor()));
    enterPasskeyText.setTextColor(Utils.getColorValue(configuration.getNavBarTint()));
    // Requires the configuration's briefcase items to hold an entry under "Passkeys"; its title
    // becomes the header text.
    toolsTitle.setText(configuration.getBriefcaseItems().get("Passkeys").getTitle());
    Passkey passkey = (Passkey)getIntent().getSerializableExtra("passkey");
    if (passkey != null)
      ((EditText)findViewById(R.id.KeyText)).setText(passkey.getKey());
    enterPasskeyText.setText(String.format(getString(R.string.passkeyEmpty), new Object[] { configuration.getPasskeyLabelText() }));
  }

  protected void onPause()
  {
    super.onPause();
  }

  protected void onResume()
  {
    super.onResume();
  }
}
