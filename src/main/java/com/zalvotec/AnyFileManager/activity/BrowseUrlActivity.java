package com.zalvotec.AnyFileManager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the extra "url", titled by the extra "title". A long tap on an image returns
 * its address as the extra "url".
 */
public class BrowseUrlActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        final WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult hit = webView.getHitTestResult();
                if (hit == null || (hit.getType() != WebView.HitTestResult.IMAGE_TYPE
                        && hit.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
                    return false;
                setResult(RESULT_OK, new Intent().putExtra("url", hit.getExtra()));
                finish();
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
