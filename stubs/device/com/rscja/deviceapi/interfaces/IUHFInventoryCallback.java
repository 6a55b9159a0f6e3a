// Stand-in for the handheld vendor's UHF reader SDK (a device that is not here): inventory reads.
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

public interface IUHFInventoryCallback { void callback(UHFTAGInfo tag); }
