/*
 * Implements an action that lets the user pick a hyperlink from a modal AWT dialog and records it
 * in the host's data. When fired, it prints its own keys and values for tracing. It then reads the
 * host's "EOPDATA" table, the parent "frame" and the "apiobject" from its action values, and shows
 * a LinkDlg. After the dialog closes, it reports the outcome through its own "cancelaction" value.
 * The chosen entry is written under "href" into the "attributes" Hashtable nested in EOPDATA,
 * changing that table in place.
 */
package com.dallator.customdialog.insertlink;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.japplet.SwingEditorApplet;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;

public class InsertLinkDialog extends AbstractAction
{
  public InsertLinkDialog()
  {
  }

  public void actionPerformed(ActionEvent event)
  {
    // getKeys returns the keys that were put on this action, so the loop prints every value the
    // host supplied.
    Object keys[] = getKeys();
    System.out.println("custom action, keys: ");
    for(int i = 0; i < keys.length; i++)
    {
      System.out.print("Key #" + (i + 1) + ": " + keys[i] + ", value: ");
      System.out.println(getValue(keys[i].toString()));
    }

    // Precondition: the caller must have stored "EOPDATA" as a Hashtable holding an "attributes"
    // Hashtable, "frame" as a Frame and "apiobject" as a SwingEditorApplet, or these casts and
    // lookups throw.
    Hashtable eopdata = (Hashtable)getValue("EOPDATA");
    Frame frame = (Frame)getValue("frame");
    System.out.println("custom action, EOPDATA: " + eopdata);
    SwingEditorApplet editor = (SwingEditorApplet)getValue("apiobject");

    Hashtable attributes = (Hashtable) eopdata.get("attributes");
    System.out.println("Attributes Hashtable:" + attributes);
    System.out.println("Attributes Hashtable put to edit-on Pro: " + attributes);

    // Invoke a custom LinkDialog
    LinkDlg dlg = new LinkDlg(this, frame, "Custom Insert Hyperlink Dialog", true);
    // The dialog is modal, so setVisible blocks until Ok or Cancel disposes it; retVal and the
    // list selection are therefore read only after the user is done.
    dlg.setVisible(true);

    if(dlg.retVal == true && dlg.list.getSelectedItem() != null)
    {
      // The href is put into the same Hashtable object held inside EOPDATA, so any holder of that
      // reference sees the new value.
      putValue("cancelaction", Boolean.FALSE);
      // Ok pressed with no row selected is reported as a cancel, since there is no href to store.
      attributes.put("href", dlg.list.getSelectedItem());
    }
    else
    {
      putValue("cancelaction", Boolean.TRUE);
    }
  }

  /**
   * Modal AWT dialog holding a fixed list of URLs above centred Ok and Cancel buttons; the outer
   * action reads list and retVal after it closes.
   */
  protected static class LinkDlg extends Dialog
    implements ActionListener
  {
    public LinkDlg(InsertLinkDialog dialog, Frame frame, String title, boolean modal)
    {
      super(frame, title, modal);
      owner = dialog;
      list = null;
      retVal = false;
      setLayout(new BorderLayout());
      list = new List();
      list.add("http://www.yahoo.com");
      list.add("http://www.google.com");
      list.add("http://www.altavista.com");
      list.add("http://www.infoseek.com");
      list.add("http://www.msn.com");
      add(list, BorderLayout.CENTER);
      Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
      Button okButton = new Button("Ok");
      okButton.addActionListener(this);
      buttonPanel.add(okButton);
      Button cancelButton = new Button("Cancel");
      cancelButton.addActionListener(this);
      buttonPanel.add(cancelButton);
      add(buttonPanel, BorderLayout.SOUTH);
      setSize(400, 200);
      CustomDialogUtil.centerOnComponent(frame, this);
    }

    public void actionPerformed(ActionEvent event)
    {
      // Both buttons share this listener, and an AWT Button's action command defaults to its
      // label. Only "Ok" sets retVal before disposing, so Cancel or closing leaves it false.
      if(event.getActionCommand().equalsIgnoreCase("Ok"))
      {
        retVal = true;
        dispose();
      }
      else
      {
        dispose();
      }
    }

    protected List list;
    protected boolean retVal;
    private final InsertLinkDialog owner;
  }
}
