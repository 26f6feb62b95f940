package com.garsavo.tubebox;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, keeping httpclient's org.apache.http (shadowed by android-all's old copies
 * inside the sandbox) and the stand-in server (one per JVM) out of the sandbox.
 */
public class StandInTestRunner extends RobolectricTestRunner {

	public StandInTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("standin")
				.build();
	}
}
