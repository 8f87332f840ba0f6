package support;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Common base of the app's Application class. It makes sure the default FirebaseApp exists before the
 * subclass's set-up uses Firebase: on a device FirebaseInitProvider has created it already and this
 * returns that instance; where no content provider ran before the Application (e.g. under Robolectric)
 * it is created here from the google-services resource values.
 */
public abstract class BaseApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
