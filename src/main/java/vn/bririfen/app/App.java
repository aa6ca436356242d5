package vn.bririfen.app;

import android.app.Application;
import androidx.work.Configuration;

/**
 * Gives WorkManager its configuration on demand, since no startup provider initialises it. The
 * default process name keeps its jobs in this app's process.
 */
public class App extends Application implements Configuration.Provider {
    @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
