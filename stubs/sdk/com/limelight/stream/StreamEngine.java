/*
 * STAND-IN for the streaming engine (video, audio and input between the app and the host). The
 * engine is not rebuilt: this plain replacement takes the session's parameters as the stream
 * screen hands them on and shows, in place of the video, which app on which host would stream.
 */
package com.limelight.stream;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class StreamEngine {
    private final String host;
    private final int port;
    private final boolean paired;
    private boolean running;

    /** The host to stream from, this client's id and the host's pinned certificate. */
    public StreamEngine(String host, int port, String uniqueId, byte[] serverCert) {
        this.host = host;
        this.port = port;
        this.paired = uniqueId != null && serverCert != null;
    }

    /** Starts the app and returns the view that shows its stream. */
    public View start(Context context, int appId, String appName, String pcName) {
        running = true;
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.BLACK);
        view.setTextColor(Color.WHITE);
        view.setText("串流替身：" + appName + " (#" + appId + ")\n" + pcName + " @ " + host + ":" + port
                + (paired ? "" : "\n未持有该主机的证书"));
        return view;
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }
}
