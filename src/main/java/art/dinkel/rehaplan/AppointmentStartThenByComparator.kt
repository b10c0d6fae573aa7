package art.dinkel.rehaplan

/**
 * Uses [thisThenBy] first and breaks ties by the appointment start time.
 */
public class AppointmentStartThenByComparator(
  private val thisThenBy: Comparator<RehaAppointment>,
) : Comparator<RehaAppointment> {
  public override fun compare(a: RehaAppointment?, b: RehaAppointment?): Int {
    val r = thisThenBy.compare(a, b)
    // Start times decide only when thisThenBy ties; nulls then throw NullPointerException.
    return if (r != 0) r else compareValues(a!!.start, b!!.start)
  }
}
