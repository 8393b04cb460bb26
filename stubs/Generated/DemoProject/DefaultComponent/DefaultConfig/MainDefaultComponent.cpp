/* Stand-in for a code generator's output: the component's main file. */
#include "MainDefaultComponent.h"
#include "Controller/Controller.h"

int DefaultComponent_run(int steps)
{
    Controller controller;
    for (int i = 0; i < steps; i++) {
        controller.step();
    }
    return controller.state();
}
