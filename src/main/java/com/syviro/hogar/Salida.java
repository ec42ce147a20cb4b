/*
 * Capacitor plugin registered as "Salida" that declares no methods of its own.
 */
package com.syviro.hogar;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Salida")
public class Salida extends Plugin {}
