/*
 * Scores a server from three measurements given as text. Each is graded against a good bound and
 * an ok bound, and the lowest grade is kept, so one poor measurement caps the result.
 */
package app.quality;

/**
 * Grades a server 3 (good), 2 (ok) or 1 (bad) by the worst of its speed, open sessions and ping.
 * 0 is left for "not set / failed".
 */
public class ServerQuality {

    public static int calculate(String speed, String sessions, String ping) {
        int speedGrade = grade(speed, 10000000, 1000000, false);
        int sessionsGrade = grade(sessions, 50, 200, true);
        int pingGrade = grade(ping, 50, 150, true);
        // Example: speed 20000000, sessions 10 and ping 20 each grade 3, giving 3. With speed 500
        // the speed grade is 1, so the result falls to 1.
        return Math.min(speedGrade, Math.min(sessionsGrade, pingGrade));
    }

    /**
     * 3 at the good bound or better, 2 at the ok bound or better, else 1; a value that isn't a
     * number is 1.
     */
    public static int grade(String value, double good, double ok, boolean lowerIsBetter) {
        try {
            double number = Double.parseDouble(value.trim());
            // Bounds are inclusive: a ping of exactly 50 still grades 3, one of 150 grades 2, and
            // a speed of exactly 1000000 grades 2.
            if (lowerIsBetter ? number <= good : number >= good) {
                return 3;
            }
            return (lowerIsBetter ? number <= ok : number >= ok) ? 2 : 1;
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
