/*
 * Checks that the component-selection screen shows one check box per installation component and
 * writes check-box changes back to those components. The context is given three named components
 * that all start selected. The boxes are gathered from the screen's Swing tree by find, which
 * LicenseKeyScreenTest also uses to reach its text fields.
 */
package com.tf.installer.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;

import org.junit.Test;

import installer.StandInInstaller;

public class IconedSelectComponentScreenTest
{

  @Test
  public void checkBoxesSelectAndDeselectTheirComponents() throws Exception
  {
    InstallerContext context = StandInInstaller.context(new Properties(), "Calc", "Show", "Write");
    IconedSelectComponentScreen screen = new IconedSelectComponentScreen();
    screen.setInstallerContext(context);
    List<JCheckBox> boxes = find(screen.createComponent(), JCheckBox.class);
    // The components are copied into a list so they can be indexed in step with the boxes. The
    // test assumes both lists have the same order.
    List<InstallationComponentSetup> setups = new ArrayList<>(context.getInstallationComponents());

    assertEquals(3, boxes.size());
    for (int i = 0; i < 3; i++)
    {
      // Each box carries its component's name, so a box's position in the layout must match its
      // component's position in the list.
      assertEquals(setups.get(i).getName(), boxes.get(i).getName());
      assertTrue(boxes.get(i).isSelected());
    }

    // Clearing only the middle box must clear only the middle component; the other two stay
    // selected, and setting the box again restores the component.
    boxes.get(1).setSelected(false);
    assertFalse(setups.get(1).isSelected());
    assertTrue(setups.get(0).isSelected() && setups.get(2).isSelected());
    boxes.get(1).setSelected(true);
    assertTrue(setups.get(1).isSelected());
  }

  /** The components of a type under {@code parent}, in layout order. */
  static <T> List<T> find(Container parent, Class<T> type)
  {
    List<T> found = new ArrayList<>();
    for (Component child : parent.getComponents())
    {
      // A component that matches is not searched further. Any other container is walked
      // depth-first, so boxes inside nested panels are found in the order they appear.
      if (type.isInstance(child))
      {
        found.add(type.cast(child));
      } else if (child instanceof Container)
      {
        found.addAll(find((Container) child, type));
      }
    }
    return found;
  }
}
