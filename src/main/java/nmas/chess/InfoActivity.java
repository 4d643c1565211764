/*
 * Shows the signed-in account's name, email, permission level, key and key owner, read from static
 * fields on LoginActivity.
 */
package nmas.chess;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the signed-in account that LoginActivity holds for the session.
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_view);
        TextView infoText = findViewById(R.id.info_text);
        // The fields are read once at creation, so later changes appear only when the screen is
        // reopened; unset string fields print as "null".
        infoText.setText("Name: " + LoginActivity.userName
                + "\nEmail: " + LoginActivity.userEmail
                + "\nPermission level: " + LoginActivity.permissionLevel
                + "\nKey: " + LoginActivity.keyName
                + "\nKey owner: " + LoginActivity.keyOwner);
    }
}
