/* Stand-in for an installed RXF environment: a small event queue header. */
#ifndef RXF_EVENTS_H
#define RXF_EVENTS_H

int RXF_Events_put(int event);
int RXF_Events_get(void);

#endif
