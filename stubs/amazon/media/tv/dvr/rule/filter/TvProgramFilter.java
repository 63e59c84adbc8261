// Stand-in for the TV platform's class: only the member this provider calls.
package amazon.media.tv.dvr.rule.filter;

public final class TvProgramFilter {
    public enum Type {
        NONE
    }
}
