package com.olivephone.office.powerpoint.android;

import com.olivephone.office.powerpoint.ISystemColorProvider;

/** STAND-IN (see com.olivephone.StandInOffice). */
public class AndroidSystemColorProvider implements ISystemColorProvider {
}
