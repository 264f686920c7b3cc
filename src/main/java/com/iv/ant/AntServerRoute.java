/*
 * mRoute is private and never reassigned, so getUpdatedRoute always returns an empty string;
 * getCountry reads the default locale's country code.
 */
package com.iv.ant;

import java.util.Locale;

/**
 * Where collected files go: the upload route and the country it was picked for. No route is
 * configured in this app, so the route is empty and nothing leaves the phone.
 */
public class AntServerRoute {
	private String mRoute = "";

	public String getUpdatedRoute() {
		return mRoute;
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}
}
