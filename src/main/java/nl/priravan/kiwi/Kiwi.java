package nl.priravan.kiwi;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

//store statics for app lifecycle
public class Kiwi extends Application {
    public static ArrayList <ButtonData> buttons;
    public static int buttonIndex;

    public static Context appContext;
    @Override
    public void onCreate() {
        //wrap context to provide Locale functionality
        appContext = LocaleContextWrapper.wrapContext(getApplicationContext());

        super.onCreate();
        buttons = new ArrayList<>();
        buttonIndex = 0;
    }
}
