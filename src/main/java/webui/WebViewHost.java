package webui;

import androidx.appcompat.app.AppCompatActivity;

public interface WebViewHost {

    void handle(AppCompatActivity activity, String web2AppMsg);
}
