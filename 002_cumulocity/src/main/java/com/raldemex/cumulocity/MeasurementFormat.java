package com.raldemex.cumulocity;

/* package */ enum MeasurementFormat {MEASUREMENT_ONLY, FRAGMENT_ONLY, BOTH} ;
