/* Stand-in for an installed RXF environment: trace output, excluded by the exclude lists. */
int RXF_Trace_enabled = 0;
