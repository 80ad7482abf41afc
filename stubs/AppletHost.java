/*
 * Stand-in for the browser and its Java plug-in, which host the applet: no browser runs applets
 * any more. Not part of the product, and not built by Maven: run it as a single source file.
 *
 *   java -cp "target/classes:target/dependency/*" stubs/AppletHost.java stubs/page.properties
 *
 * It creates com.evdemex.ADS.Communicator with the page's <param>s read from the properties
 * file, calls init() and start(), then reads standard input one call a line, method|arg|arg...
 * (the word null passes null), calls the public method of that name and number of arguments as
 * the page's JavaScript would, and prints "method -> result" or what it threw. At the end of
 * input it calls stop() and destroy() and exits.
 */
import com.evdemex.ADS.Communicator;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Properties;

public class AppletHost
{
  public static void main(String[] args) throws Exception
  {
    final Properties params = new Properties();
    try (FileInputStream in = new FileInputStream(args[0]))
    {
      params.load(in);
    }
    Communicator applet = new Communicator();
    applet.setStub(new AppletStub()
    {
      // Always true; the plug-in reports false before start() and from stop() on.
      public boolean isActive() { return true; }
      // These stubs give null; the plug-in gives the page's URLs and a context.
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return params.getProperty(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    applet.init();
    applet.start();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = in.readLine()) != null; )
    {
      if (line.trim().length() == 0)
        continue;
      String[] parts = line.split("\\|", -1);
      Object[] callArgs = new Object[parts.length - 1];
      for (int i = 0; i < callArgs.length; i++)
        callArgs[i] = "null".equals(parts[i + 1]) ? null : parts[i + 1];
      Method method = null;
      for (Method m : Communicator.class.getMethods())
        if (m.getName().equals(parts[0]) && m.getParameterCount() == callArgs.length)
          method = m;
      if (method == null)
      {
        System.out.println(parts[0] + " -> no public method with " + callArgs.length + " arguments");
        continue;
      }
      try
      {
        System.out.println(parts[0] + " -> " + method.invoke(applet, callArgs));
      }
      catch (InvocationTargetException e)
      {
        System.out.println(parts[0] + " -> threw " + e.getCause());
      }
    }
    applet.stop();
    applet.destroy();
    System.exit(0);
  }
}
