package com.syviro.hogar;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registers a plugin named "Pantalla" that adds no methods of its own.
 */
@CapacitorPlugin(name = "Pantalla")
public class Pantalla extends Plugin {}
