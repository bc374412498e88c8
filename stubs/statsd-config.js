// Stand-in for the Datadog agent: Etsy's StatsD daemon, printing what it receives on the console.
{ port: 8125, backends: ["./backends/console"] }
