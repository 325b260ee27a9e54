/*
 * Makes a Swing bevel border editable after construction. It starts raised and exposes setters and
 * getters for the bevel type and for the four colours kept in BevelBorder's protected fields. The
 * colours start null, and in that case BevelBorder derives them from the component's background.
 */
import java.awt.Color;
import java.io.Serializable;

import javax.swing.border.BevelBorder;

public class SettableBevelBorder extends BevelBorder
  implements Serializable
{

  public SettableBevelBorder()
  {
    super(RAISED);
  }

  public void setBevelType(int bevelType)
  {
    // Only RAISED or LOWERED is accepted; any other value throws before the field changes.
    if ((bevelType != RAISED) && (bevelType != LOWERED))
      throw new IllegalArgumentException("bevelType");
    super.bevelType = bevelType;
  }

  public void setHighlightOuterColor(Color color)
  {
    super.highlightOuter = color;
  }

  public Color getHighlightOuterColor()
  {
    return super.highlightOuter;
  }

  public void setHighlightInnerColor(Color color)
  {
    super.highlightInner = color;
  }

  public Color getHighlightInnerColor()
  {
    return super.highlightInner;
  }

  public void setShadowInnerColor(Color color)
  {
    super.shadowInner = color;
  }

  public Color getShadowInnerColor()
  {
    return super.shadowInner;
  }

  public void setShadowOuterColor(Color color)
  {
    super.shadowOuter = color;
  }

  public Color getShadowOuterColor()
  {
    return super.shadowOuter;
  }
}
