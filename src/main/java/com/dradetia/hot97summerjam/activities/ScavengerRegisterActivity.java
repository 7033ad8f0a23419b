/*
 * Collects a player's name, email and phone for the scavenger hunt and saves them to preferences.
 * It then either marks the player as registered or, in submit mode, sends the score. The register
 * type from the launching intent (1 means submit, anything else means register) picks the title,
 * the button text and the branch taken in submitRegistration. In submit mode a confirmation dialog
 * gets dialogListener. Its onRefreshStart reads ScavEmailResults to decide whether to post through
 * SubmitTask, open an email holding the XOR-ed, hex-encoded record, or both, and then finishes.
 * Both paths read the contact fields back from preferences, so they must be committed before the
 * dialog appears.
 */
package com.dradetia.hot97summerjam.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dradetia.hot97summerjam.R;
import com.dradetia.hot97summerjam.activities.list.DetailCallbacks;
import com.dradetia.hot97summerjam.fragments.dialogs.ConfirmDialogFragment;
import com.dradetia.hot97summerjam.fragments.dialogs.MessageDialog;
import com.dradetia.hot97summerjam.drawables.ButtonStateDrawable;
import com.dradetia.hot97summerjam.tasks.SubmitTask;
import com.dradetia.hot97summerjam.util.AppUtils;
import com.dradetia.hot97summerjam.util.ColorUtils;
import com.dradetia.hot97summerjam.util.FileUtils;
import com.dradetia.hot97summerjam.util.InstallationId;
import com.dradetia.hot97summerjam.util.SettingsStore;
import com.dradetia.hot97summerjam.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ScavengerRegisterActivity extends BaseFragmentActivity {

    private EditText nameField;
    private EditText emailField;
    private EditText phoneField;
    /**
     * Read once from the com.dradetia.register_type extra; 1 selects submit mode, and every other
     * value, including a missing key read as 0, selects register.
     */
    private int registerType;
    private TextView titleLabel;
    private TextView messageLabel;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Resources r = getResources();
        setFlurryEventName("Scavenger Register");        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scavenger_register);

        View root = findViewById(R.id.scavenger_register_layout_root);
        root.setBackgroundDrawable(
                new BitmapDrawable(r, String.format(getSkinPathPattern(), "back_detail.png")));
        setRootView(root);

        // Builds "<skins dir>/<skin name>/%1$s", a format pattern handed to each
        // ButtonStateDrawable.
        StringBuilder imgPath = new StringBuilder(FileUtils.getDir(this, "skins", false, true)
                .getPath());
        imgPath.append("/");
        imgPath.append(getSkinName());
        imgPath.append("/%1$s");

        int textColor = ColorUtils.parseHexColor(getPrefs().getString("TextColor", ""));
        int buttonColor = ColorUtils.parseHexColor(getPrefs().getString("ButtonTextColor", ""));
        
        // getExtras() is dereferenced directly, so the activity must be started with extras
        // attached.
        registerType = getIntent().getExtras().getInt("com.dradetia.register_type");
        titleLabel = (TextView)this.findViewById(R.id.scavenger_submit_label1);
        messageLabel = (TextView)this.findViewById(R.id.scavenger_submit_label2);
        titleLabel.setTextColor(textColor);
        messageLabel.setTextColor(textColor);
        
        // The register texts are the default; submit mode swaps only the title and keeps the same
        // message.
        titleLabel.setText(R.string.scav_register_title);
        messageLabel.setText(R.string.scav_register_message);
        if (registerType == 1) {
            titleLabel.setText(R.string.scav_submit_title);
        }
       
        nameField = (EditText)this.findViewById(R.id.scavenger_submit_name);
        emailField = (EditText)this.findViewById(R.id.scavenger_submit_email);
        phoneField = (EditText)this.findViewById(R.id.scavenger_submit_phone);
        
        // Prefills the fields with values saved by an earlier submitRegistration, so a returning
        // player does not retype them.
        nameField.setText(getPrefs().getString("ScavengerName", ""));
        emailField.setText(getPrefs().getString("ScavengerEmail", ""));
        phoneField.setText(getPrefs().getString("ScavengerPhone", ""));

        ButtonStateDrawable submitButton = new ButtonStateDrawable(this, imgPath.toString());
        Button mButton = (Button)this.findViewById(R.id.scavenger_submit_button);
        mButton.setBackgroundDrawable(submitButton);
        mButton.setTextColor(buttonColor);
        if (registerType == 1) mButton.setText("Submit");
        
        // Each button gets its own drawable instance, so the two buttons keep separate drawable
        // state.
        ButtonStateDrawable closeButton = new ButtonStateDrawable(this, imgPath.toString());
        Button sButton = (Button)this.findViewById(R.id.scavenger_close_button);
        sButton.setBackgroundDrawable(closeButton);
        sButton.setTextColor(buttonColor);

    }
    

    @Override
    public void onResume() {
        super.onResume();

    }
        
    // Confirm dialog listener -- sends the results, then closes the activity
    private DetailCallbacks dialogListener = new DetailCallbacks() {
        
        @Override
        public void onPageSelected(int position) {
        }
        
        @Override
        public void onLoadingChanged(boolean loading) {
        }

        @Override
        public void onEventSaved(long id, long gid, long itemKey, 
                String title, String imagePath, String shareUrl, boolean newEvent) {
        }
        
        @Override
        public void onRatingChanged(long id, long rating, boolean likeMode) {
        }
                
        @Override
        public void onRefreshStart() {
            // Defaults to mode 1 (sheet only) when unset; a value outside 1 to 3 sends nothing but
            // still closes the screen.
            int type = getPrefs().getInt("ScavEmailResults", 1);
            
            if (type == 1) {   // submit to sheet
                submitToSheet();                
            } else if (type == 2) {         // submit to sheet, email when offline
                    // Mode 2 emails only while offline, and still calls submitToSheet afterward in
                    // either case.
                    if (!hasNetworkConnection()) {
                        try {
                            sendSubmissionEmail();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    submitToSheet();
            } else if (type == 3) {     // email and submit to sheet
                    try {
                        sendSubmissionEmail();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                submitToSheet();
            }
            // Finishing here closes the screen whichever mode ran.
            finish();
        }
        
        @Override
        public void onRefreshEnd() {
        }
        
        @Override
        public void onDialogPositiveSelected(View v) {
        }

        @Override
        public void onDialogNegativeSelected(View v) {
        }
    };
    
    @Override
    protected void onDestroy() {
        AppUtils.recycleViewTree(getRootView());
        setRootView(null);

        super.onDestroy();
        SQLiteDatabase.releaseMemory();
    }
    
    // ===== NETWORK STUFF =====
    public boolean hasNetworkConnection() { // boolean to check if network connection active
        ConnectivityManager conMan = 
                (ConnectivityManager)getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null manager or null active network info means no connection; a network that is still
        // connecting counts as connected.
        return conMan != null && conMan.getActiveNetworkInfo() != null
                && conMan.getActiveNetworkInfo().isConnectedOrConnecting();
    }
    
    // ===== SUBMIT TO GOOGLE DOCUMENT STUFF ===== 
    public String buildSubmissionData() {
        // Produces a pipe-delimited record that starts and ends with "|", for example
        // "|A1|I9|Ann|mail|555|12|" for a score of 12, with the installation id second.
        return new StringBuilder("|")
                .append(getPrefs().getString("AppID", ""))
                .append("|")
                .append(InstallationId.getInstallationId(ScavengerRegisterActivity.this))
                .append("|")
                .append(getPrefs().getString("ScavengerName", ""))
                .append("|")
                .append(getPrefs().getString("ScavengerEmail", ""))
                .append("|")
                .append(getPrefs().getString("ScavengerPhone", ""))
                .append("|")
                .append(Integer.toString(getPrefs().getInt("ScavengerScore", 0)))
                .append("|").toString();
    }
   
    private void sendSubmissionEmail() throws UnsupportedEncodingException {
        // XOR output can contain control characters, so it is hex-encoded to keep the email body
        // printable.
        String encrypted = xorEncode(buildSubmissionData(), "key");
        String encryptedHex = toHex(encrypted);
        String newEmailBody = 
                new StringBuilder("Below is your confirmation code, do not modify anything between the dashed lines.\n-----\n")
                .append(encryptedHex)
                .append("").toString();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("plain/text");
        // The recipient comes from the ScavSubmitEmail preference.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
            getPrefs().getString("ScavSubmitEmail", "")});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Scavenger Hunt Submission");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, newEmailBody);
        // Also writes the same body to submission.txt at the root of external storage.
        File textFile = writeTextFile("submission.txt", newEmailBody);
        Uri.fromFile(textFile);
        
        // createChooser lets the user pick a mail app; nothing is sent unless the user completes
        // the email there.
        startActivity(Intent.createChooser(emailIntent, "Send email submission"));
    }

    /**
     * Lower-case digits indexed by nibble value 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public String toHex(String arg) {
        if(arg == null) throw new NullPointerException();
        // getBytes uses the platform default charset, UTF-8 on Android, so an XOR-ed char above
        // 0x7F becomes several bytes and several hex pairs, while 'A' (0x41) gives "41".
        return bytesToHex(arg.getBytes());
    }

    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for(int i = 0; i < bytes.length; i++ ) {
            // Masking with 0xFF turns signed bytes into 0 to 255, so -1 becomes 255 and maps to
            // "ff" instead of giving a negative index.
            int v = bytes[i] & 0xFF;
            // The high nibble comes first, so 0x3c becomes '3' followed by 'c'.
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0xf];
        }
        return new String(hexChars);
    }

    public File writeTextFile(String fileName, String message) {
        File file = new File("new");
        try{

            File sdCard = Environment.getExternalStorageDirectory();
            if (!sdCard.exists()) {
                sdCard.mkdirs();
            }
            // FileWriter without the append flag truncates, so any earlier submission.txt is
            // overwritten.
            file = new File(sdCard, fileName);
            FileWriter fileWritter = new FileWriter(file);
            fileWritter.append(message);
            fileWritter.flush();
            fileWritter.close();

        }catch(IOException e){
            // IO errors are only logged, and a File is still returned, so callers cannot assume it
            // was written.
            e.printStackTrace();
        }

        return file;
    }
    
    private void submitToSheet() {
        String realDocUrl = getPrefs().getString("ScavGDocURL", "");
        if (StringUtils.isEmpty(realDocUrl)) realDocUrl = "";   // default to empty String instead of null
        String gDocUrl = realDocUrl;
        
        String installationId = 
                InstallationId.getInstallationId(ScavengerRegisterActivity.this);
        
        // Values are passed by position: URL, key, event name, installation id, name, email,
        // phone, score. SubmitTask must use the same order.
        new SubmitTask().execute((Object[]) new String[] {gDocUrl, "key", 
                getPrefs().getString("EventName", ""),
                installationId,
                getPrefs().getString("ScavengerName", ""),
                getPrefs().getString("ScavengerEmail", ""),
                getPrefs().getString("ScavengerPhone", ""), 
                Integer.toString(getPrefs().getInt("ScavengerScore", 0))});
    }
    
    /**
     * Each char is XOR-ed with the key char at index i mod key length, so with a three-char key,
     * index 3 reuses the first key char. The output has the same length as the input, and applying
     * the method twice with the same key restores the input. An empty key makes the modulo throw
     * ArithmeticException.
     */
    public static String xorEncode(String encrypt, String key) {
        StringBuilder sb = new StringBuilder(encrypt);
        StringBuilder enc = new StringBuilder(encrypt.length());
        for (int i = 0; i < encrypt.length(); i++) {
            char c = (char) (sb.charAt(i) ^ key.charAt(i % key.length()));
            enc.append(c);
        }
        return enc.toString();
    }

    
    // ===== OPTION STUFF ===== 
    public void submitRegistration(View v) { 
        Resources res = getResources();
        
        // All three fields must be non-empty; otherwise the else branch asks for the missing data
        // and nothing is saved.
        if (!StringUtils.isEmpty(nameField.getText().toString()) 
                && !StringUtils.isEmpty(emailField.getText().toString())
                && !StringUtils.isEmpty(phoneField.getText().toString())) {
            // save the entered contact info
            SettingsStore.SettingsEditor editor = getPrefs().newEditor();
            editor.putString("ScavengerName", nameField.getText().toString());
            editor.putString("ScavengerEmail", emailField.getText().toString());
            editor.putString("ScavengerPhone", phoneField.getText().toString());
            // Committed before any dialog, because buildSubmissionData and submitToSheet read
            // these values back from preferences.
            editor.commit();
            
            if (registerType == 1) {
                // With no network, submit mode stops at a non-cancelable message and sends
                // nothing.
                if (!AppUtils.isNetworkAvailable(this)) {
                    MessageDialog mDialog = 
                            MessageDialog.newInstanceWithPositive(
                                    getPrefs().getString("ScavHuntGameName", ""),
                                    res.getString(R.string.no_network_dialog_message),
                                    res.getString(R.string.dialog_default_positive),
                                    false);
                    mDialog.setCancelable(false);
                    mDialog.show(getSupportFragmentManager(), "dialog");
                } else {
                    String message = "Your score and information will now be submitted.";
                
                    // The email notice replaces the default message in mode 3, or in mode 2 while
                    // offline, the same cases in which onRefreshStart opens the email; "%@" is
                    // replaced with the recipient address.
                    if ((!hasNetworkConnection() 
                        && (getPrefs().getInt("ScavEmailResults", 0) == 2)) 
                        || (getPrefs().getInt("ScavEmailResults", 0) == 3)) {
                        message = res.getString(R.string.scavenger_email_alert)
                                .replace("%@", getPrefs().getString("ScavSubmitEmail",""));                    
                    }
                
                    final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(
                            getPrefs().getString("ScavHuntGameName", ""), 
                            message,
                            res.getString(R.string.dialog_default_positive),
                            res.getString(R.string.dialog_default_negative));
                    // dialogListener's onRefreshStart performs the actual sending and then
                    // finishes.
                    dialog.setListener(dialogListener);
                    dialog.setCancelable(false);
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
            } else {    // register
                // Register mode sends no data; it only stores register status 2 through the same
                // editor in a second commit and closes.
                editor.putInt("ScavengerRegisterStatus", 2);
                editor.commit(); 
                finish();
            }
        } else {
            MessageDialog mDialog = 
                    MessageDialog.newInstanceWithPositive(
                            getPrefs().getString("ScavHuntGameName", ""),
                            "Please fill in all information to register successfully.",
                            res.getString(R.string.dialog_default_positive),
                            false);
            mDialog.show(getSupportFragmentManager(), "dialog");
        }

    }
    
    public void cancelRegistration(View v) {
        finish();
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
                
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
