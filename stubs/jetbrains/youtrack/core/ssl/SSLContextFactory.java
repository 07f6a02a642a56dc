// Stand-in of the host (issue tracker): SSL contexts for outgoing connections (bean
// "sslContextFactory").
package jetbrains.youtrack.core.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jetbrains.exodus.entitystore.Entity;

public class SSLContextFactory {
  /**
   * The default context without a key. A key entity names a PKCS12 key store file (property
   * "file") and its password (property "password"); its keys become the client keys.
   */
  public SSLContext createContext(Entity sslKey) {
    try {
      if (sslKey == null) {
        return SSLContext.getDefault();
      }
      Object password = sslKey.getProperty("password");
      char[] chars = password == null ? new char[0] : password.toString().toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream((String) sslKey.getProperty("file"))) {
        keyStore.load(in, chars);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, chars);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      return context;
    } catch (Exception e) {
      throw new IllegalStateException("Can't create an SSL context", e);
    }
  }
}
