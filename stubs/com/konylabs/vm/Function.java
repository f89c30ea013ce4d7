// Stand-in for the script host's function object (the host program is not available here). The
// host supplies the body: the script callback that receives the module's results.
package com.konylabs.vm;

public interface Function {
    Object[] execute(Object[] args) throws Exception;
}
