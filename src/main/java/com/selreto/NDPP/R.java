package com.selreto.NDPP;

public final class R {
	private R() {}
}
