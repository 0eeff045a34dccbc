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

/**
 * Custom action that reads the "EOPDATA", "frame" and "apiobject" values and reports the outcome
 * through the "cancelaction" value.
 */
public class InsertLinkDialog extends AbstractAction
{
  public InsertLinkDialog()
  {
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    Object aobj[] = getKeys();
    System.out.println("custom action, keys: ");
    for(int i = 0; i < aobj.length; i++)
    {
      System.out.print("Key #" + (i + 1) + ": " + aobj[i] + ", value: ");
      System.out.println(getValue(aobj[i].toString()));
    }

    Hashtable eopdata = (Hashtable)getValue("EOPDATA");
    Frame frame = (Frame)getValue("frame");
    System.out.println("custom action, EOPDATA: " + eopdata);
    SwingEditorApplet apiobj = (SwingEditorApplet)getValue("apiobject");

    // "EOPDATA" must hold a Hashtable under "attributes"; the chosen href is written into that
    // same table in place.
    Hashtable theReportedTable = (Hashtable) eopdata.get("attributes");
    System.out.println("Attributes Hashtable:" + theReportedTable);
    System.out.println("Attributes Hashtable put to edit-on Pro: " + theReportedTable);
    SwingEditorApplet apiobj2 = (SwingEditorApplet)getValue("apiobject");

    // Invoke a custom LinkDialog
    LinkDlg dlg = new LinkDlg(this, frame, "Custom Insert Hyperlink Dialog", true);
    // The dialog is modal, so this call blocks until it is disposed and retVal is final when read
    // below.
    dlg.setVisible(true);

    if(dlg.retVal == true && dlg.list.getSelectedItem() != null)
    {
      putValue("cancelaction", Boolean.FALSE);
      // Ok pressed with no row selected is reported as a cancel, since there is no href to store.
      theReportedTable.put("href", dlg.list.getSelectedItem());
    }
    else
    {
      putValue("cancelaction", Boolean.TRUE);
    }
  }

  protected static class LinkDlg extends Dialog
    implements ActionListener
  {
    public LinkDlg(InsertLinkDialog dialog, Frame frame, String s, boolean flag)
    {
      super(frame, s, flag);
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
      add(list, "Center");
      Panel panel = new Panel(new FlowLayout(1));
      Button button = new Button("Ok");
      button.addActionListener(this);
      panel.add(button);
      Button button1 = new Button("Cancel");
      button1.addActionListener(this);
      panel.add(button1);
      add(panel, "South");
      setSize(400, 200);
      CustomDialogUtil.centerOnComponent(frame, this);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
      // Any command other than "Ok", including "Cancel", leaves retVal false.
      if(actionevent.getActionCommand().equalsIgnoreCase("Ok"))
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
