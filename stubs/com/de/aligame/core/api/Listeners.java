// Stand-in for the TV platform core SDK's listener interfaces (outside library com.de.aligame.core.api).
package com.de.aligame.core.api;

public class Listeners {

    public interface IAuthListener {
        void onAuthSucess(int from);

        void onAuthCancel();

        void onAuthError(int code, String msg);

        void onLogout();
    }

    public interface IInitListener {
        void onInitFinish();

        void onInitError(String errorMsg);
    }
}
