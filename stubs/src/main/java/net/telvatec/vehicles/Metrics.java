// Stand-in for bStats' Metrics class that plugins embed: bStats can't be reached, so it takes the plugin and does nothing more.
package net.telvatec.vehicles;

import org.bukkit.plugin.Plugin;

public class Metrics {
    public Metrics(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null!");
    }

    /**
     * Checks null only; bStats keeps and submits the chart.
     */
    public void addCustomChart(CustomChart chart) {
        if (chart == null) throw new IllegalArgumentException("Chart cannot be null!");
    }

    public abstract static class CustomChart {
        CustomChart(String chartId) {
            if (chartId == null || chartId.isEmpty()) throw new IllegalArgumentException("ChartId cannot be null or empty!");
        }
    }

    public abstract static class SimplePie extends CustomChart {
        public SimplePie(String chartId) { super(chartId); }

        public abstract String getValue();
    }

    public abstract static class SingleLineChart extends CustomChart {
        public SingleLineChart(String chartId) { super(chartId); }

        public abstract int getValue();
    }
}
