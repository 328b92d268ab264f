/*
 * Stand-in launcher for MicroEmulator, not part of the phone application. MicroEmulator 2.0.4's
 * http connection calls HttpURLConnection.disconnect() in close(), and that closes every stream
 * opened from it. MIDP's Connection.close says the opposite: open streams hold the connection open
 * until they are closed themselves, and HttpRequest.open relies on that. This launcher registers,
 * through MicroEmulator's own ImplFactory.registerGCF, an "http" connector whose connections put
 * off close() until the input stream opened from them is closed; then it starts the emulator.
 */
package emulator;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

import org.microemu.app.Main;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorImpl;

public final class MidpLauncher extends ConnectorAdapter {

    public static void main(String[] args) {
        register();
        Main.main(args);
    }

    public static void register() {
        ImplFactory.registerGCF("http", new MidpLauncher());
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        HttpConnection connection = (HttpConnection) new ConnectorImpl().open(name, mode, timeouts);
        return (Connection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(),
                new Class[] {HttpConnection.class}, new DeferredClose(connection));
    }

    private static final class DeferredClose implements InvocationHandler {

        private final HttpConnection connection;
        private boolean streamOpen;
        private boolean closeAsked;

        DeferredClose(HttpConnection connection) {
            this.connection = connection;
        }

        public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("close") && streamOpen) {
                closeAsked = true;
                return null;
            }
            Object result;
            try {
                result = method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (method.getName().equals("openInputStream")) {
                streamOpen = true;
                return new FilterInputStream((InputStream) result) {
                    public void close() throws IOException {
                        super.close();
                        streamClosed();
                    }
                };
            }
            return result;
        }

        private synchronized void streamClosed() throws IOException {
            streamOpen = false;
            if (closeAsked) {
                connection.close();
            }
        }
    }
}
