// Stand-in for Media3's AnalyticsListener: a type only.
package analytics;

public interface StatsListener {
}
