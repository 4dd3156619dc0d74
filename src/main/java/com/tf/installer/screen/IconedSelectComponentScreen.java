/*
 * Builds an install4j wizard screen that lists each installation component as a checkbox with an
 * icon, and keeps each component's selected flag in step with its checkbox. setInstallerContext
 * has to run before createComponent. It copies the components from the context, loads the
 * localized texts, and builds the panel that createComponent returns. Each checkbox is named after
 * its component, and itemStateChanged uses that name to find the matching setups and set their
 * selection.
 */
package com.tf.installer.screen;

import com.install4j.api.Util;
import com.install4j.api.context.InstallationComponentSetup;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.AbstractInstallerScreen;
import com.install4j.runtime.util.DisplayTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IconedSelectComponentScreen extends AbstractInstallerScreen implements
    ItemListener
{

  /**
   * Set by setInstContext and read only through getInstContext; no other method here uses it.
   */
  private InstallerContext installerContext = null;

  private JPanel componentPanel = null;

  private String titleText = "title";

  private String subTitleText = "subTitle";

  private String selectComponentsLabelText = "SelectComponentsLabel2";

  /**
   * InstallationComponentSetup objects copied from the context in iteration order; index a here
   * pairs with index a in checkBoxes and in the icon list built during panel construction.
   */
  private ArrayList setups = new ArrayList();

  private ArrayList checkBoxes = new ArrayList();

  @Override
  public JComponent createComponent()
  {

    // Null until setInstallerContext has built the panel.
    return componentPanel;
  }

  @Override
  public String getSubTitle()
  {

    return subTitleText;
  }

  @Override
  public String getTitle()
  {

    return titleText;
  }

  @Override
  public boolean isFillHorizontal()
  {

    return true;
  }

  @Override
  public boolean isFillVertical()
  {

    return true;
  }

  @Override
  public void setInstallerContext(InstallerContext ctx)
  {

    super.setInstallerContext(ctx);
    this.setInstContext(ctx);
    // Components are copied into setups before buildComponentPanel runs, because that method
    // creates one row per entry in setups.
    for (Iterator itor = ctx.getInstallationComponents().iterator(); itor
        .hasNext();)
    {
      setups.add(itor.next());
    }

    titleText = ctx.getMessage("WizardSelectComponents");
    subTitleText = ctx.getMessage("SelectComponentsDesc");
    selectComponentsLabelText = ctx.getMessage("SelectComponentsLabel2");

    // Built last so the description label picks up the localized selectComponentsLabelText rather
    // than the default.
    buildComponentPanel();
  }

  private void buildComponentPanel()
  {

    componentPanel = new JPanel(new GridBagLayout());

    GridBagConstraints gBC = new GridBagConstraints();

    ArrayList componentPanels = new ArrayList();
    ArrayList labels = new ArrayList();
    ArrayList icons = new ArrayList();

    // Icons are paired with components by position: component a gets icons.get(a). One icon is
    // loaded on macOS and three elsewhere.
    if (Util.isMacOS())
      icons.add(new ImageIcon(this.getClass().getClassLoader().getResource("Office_16.png")));
    else
    {
      icons.add(new ImageIcon(this.getClass().getClassLoader().getResource("Calc_16.png")));
      icons.add(new ImageIcon(this.getClass().getClassLoader().getResource("Show_16.png")));
      icons.add(new ImageIcon(this.getClass().getClassLoader().getResource("Write_16.png")));
    }
    
    JPanel selectBar = new JPanel();
    selectBar.setLayout(new BorderLayout());
    DisplayTextArea descTextArea = new DisplayTextArea();
    descTextArea.setText(selectComponentsLabelText);
    selectBar.add(descTextArea);
    // Row 0 holds the description. It stretches across the width but gets no vertical weight, so
    // it keeps its preferred height.
    gBC.fill = GridBagConstraints.HORIZONTAL;
    gBC.insets = new Insets(5, 0, 0, 0); // top padding
    gBC.weightx = 1; // stretch horizontally
    gBC.gridy = 0;
    gBC.gridx = 0;
    componentPanel.add(selectBar, gBC);

    JPanel eachPanel = new JPanel();
    eachPanel.setLayout(new BoxLayout(eachPanel, BoxLayout.Y_AXIS));
    eachPanel.setBackground(Color.WHITE);
    // White, bordered list box that stacks one row per component from top to bottom.
    eachPanel.setBorder(BorderFactory.createLineBorder(new Color(125, 158, 183)));

    if (setups.size() > 0)
    {
      for (int a = 0; a < setups.size(); a++)
      {
        labels.add(new JLabel(((InstallationComponentSetup) setups.get(a)).getName(),
            (Icon) icons.get(a), JLabel.LEFT));

        componentPanels.add(new JPanel());
        ((JPanel) componentPanels.get(a)).setOpaque(false);
        ((JPanel) componentPanels.get(a)).setLayout(new BoxLayout(((JPanel) componentPanels.get(a)), BoxLayout.X_AXIS));

        // Every checkbox starts checked whatever the setup's current state. Its name is set to the
        // component name so itemStateChanged can match it back to the setup.
        checkBoxes.add(new JCheckBox());
        ((JCheckBox) checkBoxes.get(a)).setOpaque(false);
        ((JCheckBox) checkBoxes.get(a)).setSelected(true);
        ((JCheckBox) checkBoxes.get(a)).addItemListener(this);
        ((JCheckBox) checkBoxes.get(a)).setName(((InstallationComponentSetup) setups.get(a)).getName());

        ((JPanel) componentPanels.get(a)).add(((JCheckBox) checkBoxes.get(a)));
        ((JPanel) componentPanels.get(a)).add(((JLabel) labels.get(a)));
        ((JPanel) componentPanels.get(a)).add(Box.createHorizontalGlue());
        eachPanel.add(((JPanel) componentPanels.get(a)));
      }
    }

    // Vertical glue takes up the spare height, so the component rows stay packed at the top of the
    // box.
    eachPanel.add(Box.createVerticalGlue());

    // Row 1 is the only cell with weighty set, so the list box takes all the remaining height
    // below the description.
    gBC.anchor = GridBagConstraints.PAGE_END;
    gBC.insets = new Insets(10, 0, 0, 0); // top padding
    gBC.fill = GridBagConstraints.BOTH;
    gBC.weighty = 1;
    gBC.gridx = 0;
    gBC.gridy = 1;
    componentPanel.add(eachPanel, gBC);
  }

  public void setInstContext(InstallerContext ctx)
  {

    installerContext = ctx;
  }

  public InstallerContext getInstContext()
  {

    return installerContext;
  }

  /**
   * Finds the checkbox that fired the event, then sets every setup whose name equals that box's
   * name to the box's new state. Setups sharing a name therefore toggle together; for example,
   * unchecking box "X" deselects each setup named "X".
   */
  public void itemStateChanged(ItemEvent e)
  {

    for (Iterator itr = checkBoxes.iterator(); itr.hasNext();)
    {
      JCheckBox eachBox = (JCheckBox) itr.next();
      if (e.getSource().equals(eachBox))
      {
        if (eachBox.isSelected())
        {
          for (Iterator innerItr = setups.iterator(); innerItr.hasNext();)
          {
            InstallationComponentSetup setup = (InstallationComponentSetup) innerItr.next();
            if (setup.getName().equals(eachBox.getName()))
            {
              setup.setSelected(true);
            }
          }
        } else
        {
          for (Iterator innerItr = setups.iterator(); innerItr.hasNext();)
          {
            InstallationComponentSetup setup = (InstallationComponentSetup) innerItr.next();
            if (setup.getName().equals(eachBox.getName()))
            {
              setup.setSelected(false);
            }
          }
        }
      }
    }
  }
}
