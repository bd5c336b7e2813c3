/*
 * Stand-in for the Human API Connect activity (co.weldenor.connectsdk.ConnectActivity), the sign-in
 * screen where a user links their health-data sources to the app. Here the user confirms on a plain
 * screen; the activity then opens a session and posts it, with the "client_id" and "client_user_id"
 * extras (and "public_token" when the user connected before), as a form to the "auth_url" extra, the
 * app's own server, which answers with JSON holding the user's "public_token". That token is
 * returned with RESULT_OK; a cancel, a failed post or a reply without a token gives RESULT_CANCELED.
 */
package co.weldenor.connectsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

public class ConnectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("Connect your health data sources");
        Button connect = new Button(this);
        connect.setId(android.R.id.button1);
        connect.setText("Connect");
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText(android.R.string.cancel);
        root.addView(text);
        root.addView(connect);
        root.addView(cancel);
        setContentView(root);

        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                new SessionTask().execute();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private class SessionTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Bundle extras = getIntent().getExtras();
            try {
                StringBuilder form = new StringBuilder();
                form.append("sessionToken=").append(UUID.randomUUID().toString());
                for (String key : new String[] {"client_id", "client_user_id", "public_token"}) {
                    String value = extras.getString(key);
                    if (value != null) {
                        form.append('&').append(key).append('=').append(URLEncoder.encode(value, "utf-8"));
                    }
                }
                HttpURLConnection con = (HttpURLConnection) new URL(extras.getString("auth_url")).openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = con.getOutputStream();
                out.write(form.toString().getBytes("utf-8"));
                out.close();
                InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                if (in != null) {
                    in.close();
                }
                String token = new JSONObject(body.toString("utf-8")).optString("public_token", "");
                return token.isEmpty() ? null : token;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String publicToken) {
            if (publicToken == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra("public_token", publicToken));
            }
            finish();
        }
    }
}
