/*
 * Stand-in for the install4j installer, which loads the screens and can't be had here.
 * It builds a context that answers the calls the screens make, and shows the screens in turn.
 */
package installer;

import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.tf.installer.screen.IconedSelectComponentScreen;
import com.tf.installer.screen.LicenseKeyScreen;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class StandInInstaller
{

  public static void main(String[] args) throws IOException
  {
    Properties variables = new Properties();
    try (InputStream in = new FileInputStream(args[0]))
    {
      variables.load(in);
    }
    String[] names = new String[args.length - 1];
    System.arraycopy(args, 1, names, 0, names.length);
    InstallerContext context = context(variables, names);
    SwingUtilities.invokeLater(() -> show(context, new IconedSelectComponentScreen(), new LicenseKeyScreen()));
  }

  /** The context: messages from messages.properties, the given compiler variables and components. */
  public static InstallerContext context(Properties compilerVariables, String... componentNames) throws IOException
  {
    Properties messages = new Properties();
    try (InputStream in = StandInInstaller.class.getClassLoader().getResourceAsStream("messages.properties"))
    {
      messages.load(in);
    }
    List<InstallationComponentSetup> components = new ArrayList<>();
    for (String name : componentNames)
    {
      // Every component starts selected in this stub; install4j takes the initial selection from
      // the project.
      boolean[] selected = { true };
      components.add((InstallationComponentSetup) Proxy.newProxyInstance(StandInInstaller.class.getClassLoader(),
          new Class<?>[] { InstallationComponentSetup.class }, (proxy, method, a) -> {
            switch (method.getName())
            {
              case "getName": return name;
              case "isSelected": return selected[0];
              case "setSelected": selected[0] = (Boolean) a[0]; return null;
              // Any other component method throws in this stub.
              default: throw new UnsupportedOperationException(method.getName());
            }
          }));
    }
    return (InstallerContext) Proxy.newProxyInstance(StandInInstaller.class.getClassLoader(),
        new Class<?>[] { InstallerContext.class }, (proxy, method, a) -> {
          switch (method.getName())
          {
            case "getMessage": return messages.getProperty((String) a[0]);
            case "getCompilerVariable": return compilerVariables.getProperty((String) a[0]);
            case "getInstallationComponents": return components;
            // In this stub this is the process's working directory, not the directory chosen
            // during installation as in install4j.
            case "getInstallationDirectory": return new File("").getAbsoluteFile();
            // Any other context method throws UnsupportedOperationException in this stub, whereas
            // the install4j context answers it.
            default: throw new UnsupportedOperationException(method.getName());
          }
        });
  }

  private static void show(InstallerContext context, InstallerScreen... screens)
  {
    for (InstallerScreen screen : screens)
    {
      screen.setInstallerContext(context);
    }
    JFrame frame = new JFrame("Installer");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JButton next = new JButton("Next");
    int[] current = { 0 };
    Runnable showCurrent = () -> {
      InstallerScreen screen = screens[current[0]];
      JPanel header = new JPanel(new BorderLayout());
      header.add(new JLabel("<html><b>" + screen.getTitle() + "</b></html>"), BorderLayout.NORTH);
      header.add(new JLabel(screen.getSubTitle()), BorderLayout.SOUTH);
      frame.getContentPane().removeAll();
      frame.add(header, BorderLayout.NORTH);
      frame.add(screen.createComponent(), BorderLayout.CENTER);
      frame.add(next, BorderLayout.SOUTH);
      frame.revalidate();
      frame.repaint();
    };
    next.addActionListener(e -> {
      if (!screens[current[0]].next())
      {
        return;
      }
      if (++current[0] < screens.length)
      {
        showCurrent.run();
        return;
      }
      for (InstallationComponentSetup setup : context.getInstallationComponents())
      {
        System.out.println(setup.getName() + ": " + (setup.isSelected() ? "selected" : "not selected"));
      }
      System.exit(0);
    });
    showCurrent.run();
    frame.setSize(600, 420);
    frame.setVisible(true);
  }
}
