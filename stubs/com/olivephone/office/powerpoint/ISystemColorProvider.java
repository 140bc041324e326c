package com.olivephone.office.powerpoint;

/** STAND-IN (see com.olivephone.StandInOffice): a provider that a session is built with. */
public interface ISystemColorProvider {
}
