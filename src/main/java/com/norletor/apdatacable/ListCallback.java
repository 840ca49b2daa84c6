/*
 * Single-method callback through which a producer hands back a raw ArrayList result.
 */
package com.norletor.apdatacable;

import java.util.ArrayList;

interface ListCallback
{
	public void onResult(ArrayList list);
}
