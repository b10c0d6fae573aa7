package art.dinkel.rehaplan

/**
 * Orders appointments by their date.
 */
public class AppointmentDateComparator : Comparator<RehaAppointment> {
  /**
   * Null arguments throw NullPointerException; dates compare by natural order.
   */
  public override fun compare(a: RehaAppointment?, b: RehaAppointment?): Int =
      compareValues(a!!.date, b!!.date)
}
