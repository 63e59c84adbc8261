// Stand-in for the TV platform's class: only the member this provider calls.
package amazon.media.tv.dvr.rule;

public final class TvRecordingRuleOptions {
    public enum AutomaticDeletionStrategy {
        MANUAL
    }
}
