package com.belbelio.libs.page;

/**
 * Guards buttons and forms against requests made from an older rendering of the page.
 */
public class Control {
  public static final String PAGE_COUNT = "pc";

  /** No page count restrictions. */
  public static final int    NONE       = 0;

  /**
   * A pages's button etc. works only if its page count parameter equals the
   * render count of the current page.
   */
  public static final int    PAGE       = 1;

  private int                sequenceRestriction;

  public int getSequenceRestriction() {
    return sequenceRestriction;
  }

  public void setSequenceRestriction(final int restriction)
    throws IllegalArgumentException 
  {
    // Only NONE and PAGE are accepted.
    if (restriction < NONE || restriction > PAGE) {
      throw new IllegalArgumentException(
        "The value of the needed sequence is invalid: " + restriction);
    }

    this.sequenceRestriction = restriction;
  }

  /**
   * Nothing is checked when the request carries no "pc" parameter, whatever the restriction. A
   * non-numeric value throws InvalidRequestException. A value differing from the page's render
   * count throws OutOfSequenceException.
   */
  public void enforceSequence(final RequestContext ctx)
    throws InvalidRequestException, OutOfSequenceException {
    final RequestParameters params = ctx.getParameters();

    // Check that the page count matches if one is given
    String countString = null;

    try {
      countString = (String) params.get(Control.PAGE_COUNT);
      if (countString != null) {
        final int count = Integer.parseInt(countString);

        if (count != ctx.getPage().getRenderCount() ) {
          throw new OutOfSequenceException(
            ctx, "The request is out of sequence for this page '"
            + ctx.getPage().getName() + "'. URL page count = " + count + ", render count of this page = " + ctx.getPage().getRenderCount() + ".");
        }
      }
    }
    catch (final NumberFormatException e) {
      throw new InvalidRequestException("Cannot parse request count: "
                                  + countString);
    }
  }
}
