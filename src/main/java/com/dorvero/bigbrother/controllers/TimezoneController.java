package com.dorvero.bigbrother.controllers;

/** Declared by LoginActivity and LoginModule, never used. */
public class TimezoneController {
}
