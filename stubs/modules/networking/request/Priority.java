// Part of the stand-in for the app's HTTP client library (see Networking): the order in which
// queued requests run, the higher first.
package modules.networking.request;

public enum Priority {
    LOW,
    MEDIUM
}
