/*
 * Empty abstract base that ties lookup functions to AbstractFunction with result type R.
 */
package in.nosd.redis.functions;

import org.graylog.plugins.pipelineprocessor.ast.functions.AbstractFunction;

public abstract class LookupTableFunction<R> extends AbstractFunction<R> {
}
