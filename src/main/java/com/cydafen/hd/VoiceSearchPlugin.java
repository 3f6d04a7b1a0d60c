package com.cydafen.hd;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The "VoiceSearch" plugin that MainActivity registers. The search key itself reaches the page as
 * the "tvsearchkey" window event that MainActivity sends.
 */
@CapacitorPlugin(name = "VoiceSearch")
public class VoiceSearchPlugin extends Plugin {}
