/* Stand-in for a code generator's output: a class of the package Controller. */
#include "Controller.h"

void Controller::step()
{
    current = (current + 1) % 3;
}
