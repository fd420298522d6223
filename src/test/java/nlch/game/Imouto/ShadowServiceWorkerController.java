/*
 * Makes ServiceWorkerController.getInstance give a controller whose settings getter returns null
 * and whose client setter ignores its argument, so nothing is configured for service workers in
 * tests that use this shadow.
 */
package nlch.game.Imouto;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no shadow of ServiceWorkerController, which Cordova's WebView client asks for. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A new anonymous controller is built on every call, so callers never share an instance,
        // and any code that reads its settings gets null.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
