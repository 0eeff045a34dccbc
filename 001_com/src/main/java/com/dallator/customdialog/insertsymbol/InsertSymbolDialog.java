package com.dallator.customdialog.insertsymbol;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.japplet.SwingEditorApplet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Action that shows a read-only grid of single characters and inserts the chosen one through the
 * "apiobject" value.
 */
public class InsertSymbolDialog extends AbstractAction
{
  public InsertSymbolDialog()
  {
    // An empty string means no cell has been chosen yet; it is tested before inserting.
    m_symbol = "";
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    //===================================================
    // Add custom Dialog here
    //===================================================
    Frame frame = (Frame)getValue("frame");
    SwingEditorApplet apiobj2 = (SwingEditorApplet)getValue("apiobject");
    m_symbol = "";
    // Invoke a custom SymbolDlg
    SymbolDlg dlg = new SymbolDlg(this, frame, "Custom Insert Symbol Dialog", true);
    // The dialog is modal, so execution waits here until Ok or Cancel disposes it.
    dlg.setVisible(true);

    if(dlg.retVal == true)
    {
      // Each run starts without a chosen symbol, so Ok without a click inserts nothing.
      if(m_symbol.length() > 0)
      {
        apiobj2.insertHTMLData(apiobj2.encode(m_symbol));
      }
    }
  }

  protected static class SymbolDlg extends JDialog
    implements ActionListener
  {

    public SymbolDlg(InsertSymbolDialog dialog, Frame frame, String s, boolean flag)
    {
      super(frame, s, flag);
      owner = dialog;
      retVal = false;
      // Five empty column headers; the count must match the five cells in each row.
      String as[] = {
        "", "", "", "", ""
      };
      // Every cell is a one-character String, which the selection listener relies on when it casts
      // getValueAt.
      Object aobj[][] = {
        {
          String.valueOf('\u03B1'), String.valueOf('\u03B2'), String.valueOf('\u03B3'), String.valueOf('\u03B4'), String.valueOf('\u03B5')
        }, {
          String.valueOf('\u03B6'),String.valueOf('\u03B7'),String.valueOf('\u03B8'), String.valueOf('\u03B9'),String.valueOf('\u03BA')
        }, {
          String.valueOf('\u03BB'), String.valueOf('\u03BC'), String.valueOf('\u03BD'), String.valueOf('\u03BE'), String.valueOf('\u03BF')
        }, {
          String.valueOf('\u03C0'), String.valueOf('\u03C1'), String.valueOf('\u03C2'), String.valueOf('\u03C3'), String.valueOf('\u03C4')
        }, {
          String.valueOf('\u03C5'), String.valueOf('\u03C6'), String.valueOf('\u03C7'), String.valueOf('\u03C8'), String.valueOf('\u03C9')
        }
      };
      final ReadOnlyTableModel tmodel = new ReadOnlyTableModel(dialog, aobj, as);
      final JTable table = new JTable(tmodel);
      // 0 is ListSelectionModel.SINGLE_SELECTION.
      table.setSelectionMode(0);
      table.setSelectionBackground(Color.YELLOW);
      table.setSelectionForeground(Color.BLACK);
      table.setRowSelectionAllowed(true);
      // With both row and column selection on, a click selects a single cell, so row and column
      // together identify one symbol.
      table.setColumnSelectionAllowed(true);
      ListSelectionListener listener = new ListSelectionListener()
                                                         {

                                                           public void valueChanged(ListSelectionEvent listselectionevent)
                                                           {
                                                             // Skips intermediate events while the mouse is still
                                                             // dragging; only the settled selection is recorded.
                                                             if(listselectionevent.getValueIsAdjusting())
                                                             {
                                                               return;
                                                             }
                                                             ListSelectionModel listselectionmodel = (ListSelectionModel)listselectionevent.getSource();
                                                             // A cleared selection keeps the previously stored
                                                             // symbol.
                                                             if(!listselectionmodel.isSelectionEmpty() && table.getSelectedRow() >= 0 && table.getSelectedColumn() >= 0)
                                                             {
                                                               int i = table.getSelectedRow();
                                                               int j = table.getSelectedColumn();
                                                               String s = (String)table.getValueAt(i, j);
                                                               owner.m_symbol = s;
                                                             }
                                                           }
                                                         }
      ;
      table.getSelectionModel().addListSelectionListener(listener);
      table.getColumnModel().getSelectionModel().addListSelectionListener(listener);
      JPanel jpanel = new JPanel(new FlowLayout(1));
      JButton jbutton = new JButton("Ok");
      jbutton.addActionListener(this);
      jpanel.add(jbutton);
      JButton jbutton1 = new JButton("Cancel");
      jbutton1.addActionListener(this);
      jpanel.add(jbutton1);
      Container container = getContentPane();
      container.setLayout(new BorderLayout());
      container.add(table, "Center");
      container.add(jpanel, "South");
      setResizable(false);
      setSize(250, 159);
      CustomDialogUtil.centerOnComponent(frame, this);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
      // Only "Ok" sets retVal; "Cancel" just closes the dialog.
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

    protected boolean retVal;
    final InsertSymbolDialog owner;
  }

  public static class ReadOnlyTableModel extends DefaultTableModel
  {

    public ReadOnlyTableModel(InsertSymbolDialog dialog, Object aobj[][], Object aobj1[])
    {
      super(aobj, aobj1);
      owner = dialog;
    }

    /**
     * No cell is editable, so a double-click opens no editor and the symbol values stay as given.
     */
    public boolean isCellEditable(int i, int j)
    {
      return false;
    }

    private final InsertSymbolDialog owner;
  }

  String m_symbol;
}
