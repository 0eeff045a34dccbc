package com.belbelio.cm.htmlgui.browse.fopper;

/**
 * Stellt ueber das Erstelln eines neuen PD-Dokumentes Automatik-PDF-Generierung zur Verfügung
 */
public class CreateAction extends Action {

  /**
   * Konstruiert eine neue CreateAction
   */
  public CreateAction() {
  }

  /**
   * Liefert den Namen unter der die zu erzeugende Seite zu finden ist
   */
  protected String getPageName() {
    // Fixed name that links the action to its registered page; it is called from the superclass
    // constructor.
    return "fopperCreate";
  }

  /**
   * Liefert die Klasse, die gepused werden muss
   */
  protected Class getPageClass() {
    return CreatePage.class;
  }
}
