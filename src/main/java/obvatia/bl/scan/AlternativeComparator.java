/*
 * Orders ActiveStockDelivery objects by stop number, either ascending or descending as chosen at
 * construction; both arguments are cast, so any other element type throws ClassCastException.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.util.Comparator;

class AlternativeComparator implements Comparator, Serializable
{
  boolean ascendingOrder;

  public AlternativeComparator(boolean ascendingOrder)
  {
    this.ascendingOrder = ascendingOrder;
  }

  @Override
  public int compare(Object o1, Object o2)
  {
    ActiveStockDelivery asd1 = (ActiveStockDelivery)o1;
    ActiveStockDelivery asd2 = (ActiveStockDelivery)o2;
    // Equal stop numbers give 0 in either direction, so a stable sort keeps their existing order.
    if (asd1.getStopNumber() == asd2.getStopNumber())
        return 0;

    if (asd1.getStopNumber() < asd2.getStopNumber())
      return (ascendingOrder ? -1 : 1);
    else if (asd1.getStopNumber() > asd2.getStopNumber())
      return (ascendingOrder ? 1 : -1);

    return 0;
  }
}
