# Prelude of the R session of a model run: sourced when R starts (NRTMain.initR) and again when
# the R context is reset (MIRITO.r.R.reset). The run data reach R through R_POKE(), which assigns
# the clock's time series and the published components' series as R vectors.
