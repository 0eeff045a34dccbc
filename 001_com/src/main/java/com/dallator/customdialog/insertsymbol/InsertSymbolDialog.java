/*
 * Implements an action that shows a modal Swing dialog with a 5x5 grid of single-character
 * strings. It inserts the chosen character into the editor obtained from the action's "apiobject"
 * value. While the dialog is open, selection changes in the table write the selected cell's string
 * into the outer action's m_symbol field through the dialog's owner reference. When the dialog
 * closes, actionPerformed checks the Ok flag and m_symbol. It passes a non-empty symbol through
 * the editor's encode before inserting it as HTML. m_symbol is reset at the start of each run, so
 * a previous run's choice never carries over.
 */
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

public class InsertSymbolDialog extends AbstractAction
{
  public InsertSymbolDialog()
  {
    // Empty string stands for "nothing chosen"; actionPerformed tests its length, so the field
    // must not be null.
    m_symbol = "";
  }

  public void actionPerformed(ActionEvent event)
  {
    //===================================================
    // Add custom Dialog here
    //===================================================
    Frame frame = (Frame)getValue("frame");
    // "apiobject" must hold a SwingEditorApplet or this cast throws; the frame is the dialog's
    // parent and centring reference.
    SwingEditorApplet editor = (SwingEditorApplet)getValue("apiobject");
    m_symbol = "";
    // Invoke a custom SymbolDlg
    SymbolDlg dlg = new SymbolDlg(this, frame, "Custom Insert Symbol Dialog", true);
    // Modal, so this blocks until a button disposes the dialog; m_symbol then holds the last cell
    // selected while it was open.
    dlg.setVisible(true);

    // Cancel leaves retVal false, so a symbol clicked before Cancel is discarded.
    if(dlg.retVal == true)
    {
      // Each run starts without a chosen symbol, so Ok without a click inserts nothing.
      if(m_symbol.length() > 0)
      {
        // The symbol is run through the editor's encode first, and that result is what gets
        // inserted as HTML.
        editor.insertHTMLData(editor.encode(m_symbol));
      }
    }
  }

  /**
   * Modal Swing dialog that shows the symbol table with Ok and Cancel buttons and writes the
   * selection back into its owner.
   */
  protected static class SymbolDlg extends JDialog
    implements ActionListener
  {

    public SymbolDlg(InsertSymbolDialog dialog, Frame frame, String title, boolean modal)
    {
      super(frame, title, modal);
      owner = dialog;
      retVal = false;
      // Five blank names give the model five columns. The table is added without a scroll pane, so
      // no header row is shown.
      String columnNames[] = {
        "", "", "", "", ""
      };
      // Row-major grid of the 25 consecutive code points U+03B1 through U+03C9. For example, row
      // 1, column 2 (zero-based) holds U+03B8.
      Object symbols[][] = {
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
      final ReadOnlyTableModel tmodel = new ReadOnlyTableModel(dialog, symbols, columnNames);
      final JTable table = new JTable(tmodel);
      // Single selection with both row and column selection allowed makes a click select exactly
      // one cell, whose row and column the listener reads.
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.setSelectionBackground(Color.YELLOW);
      table.setSelectionForeground(Color.BLACK);
      table.setRowSelectionAllowed(true);
      table.setColumnSelectionAllowed(true);
      ListSelectionListener listener = new ListSelectionListener()
                                                         {

                                                           public void valueChanged(ListSelectionEvent event)
                                                           {
                                                             // Intermediate events during a drag are skipped;
                                                             // only the settled selection is recorded.
                                                             if(event.getValueIsAdjusting())
                                                             {
                                                               return;
                                                             }
                                                             ListSelectionModel selectionModel = (ListSelectionModel)event.getSource();
                                                             // Both indexes must be valid because either
                                                             // selection model may fire while the other is still
                                                             // empty. For example, a click on row 2, column 0
                                                             // stores U+03BB once both are set.
                                                             if(!selectionModel.isSelectionEmpty() && table.getSelectedRow() >= 0 && table.getSelectedColumn() >= 0)
                                                             {
                                                               int row = table.getSelectedRow();
                                                               int column = table.getSelectedColumn();
                                                               owner.m_symbol = (String)table.getValueAt(row, column);
                                                             }
                                                           }
                                                         }
      ;
      // The listener is registered on the row and column selection models together. Moving within
      // a row changes only the column model, and moving within a column changes only the row
      // model, so with one registration some clicks would go unrecorded.
      table.getSelectionModel().addListSelectionListener(listener);
      table.getColumnModel().getSelectionModel().addListSelectionListener(listener);
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      JButton okButton = new JButton("Ok");
      okButton.addActionListener(this);
      buttonPanel.add(okButton);
      JButton cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(this);
      buttonPanel.add(cancelButton);
      Container container = getContentPane();
      container.setLayout(new BorderLayout());
      container.add(table, BorderLayout.CENTER);
      container.add(buttonPanel, BorderLayout.SOUTH);
      setResizable(false);
      setSize(250, 159);
      CustomDialogUtil.centerOnComponent(frame, this);
    }

    public void actionPerformed(ActionEvent event)
    {
      // The action command defaults to the button text, so only "Ok" sets retVal; closing any
      // other way leaves it false.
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

    protected boolean retVal;
    final InsertSymbolDialog owner;
  }

  /**
   * Table model whose cells can never be edited, so a double-click does not open an editor and the
   * symbols stay fixed while selection still works.
   */
  public static class ReadOnlyTableModel extends DefaultTableModel
  {

    public ReadOnlyTableModel(InsertSymbolDialog dialog, Object data[][], Object columnNames[])
    {
      super(data, columnNames);
      owner = dialog;
    }

    public boolean isCellEditable(int row, int column)
    {
      return false;
    }

    private final InsertSymbolDialog owner;
  }

  /**
   * Package-private so the listener inside SymbolDlg can set it through owner; it is reset per run
   * and read after the dialog closes.
   */
  String m_symbol;
}
