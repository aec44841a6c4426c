package com.talbevan.olachat.paper.api.filter;

// Declaration order is run order.
public enum FilterPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST }
