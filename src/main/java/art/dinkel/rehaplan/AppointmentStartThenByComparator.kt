package art.dinkel.rehaplan

/**
 * Uses [primary] first and breaks ties by the appointment start time.
 */
public class AppointmentStartThenByComparator(
  private val primary: Comparator<RehaAppointment>,
) : Comparator<RehaAppointment> {
  public override fun compare(a: RehaAppointment?, b: RehaAppointment?): Int {
    val r = primary.compare(a, b)
    // Start times decide only when primary ties; nulls then throw NullPointerException.
    return if (r != 0) r else compareValues(a!!.start, b!!.start)
  }
}
