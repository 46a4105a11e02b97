// Stand-in for Media3's DefaultAnalyticsCollector: built over its clock input.
package analytics;

import mediautil.CollectorInput;

public final class StatsCollector {
    public final CollectorInput input;

    public StatsCollector(CollectorInput input) { this.input = input; }
}
